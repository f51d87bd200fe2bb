/*
 * Fetches product details and loan simulation details for a product from the MCMS backend
 * delegate, obtained through the DBP factory, and reports every failure as ERR_73200.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fendenor.onboarding.businessdelegate.api.MarketingCatalogBusinessDelegate;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.mcms.backenddelegate.api.MCMSBackendDelegate;
import com.fendenor.onboarding.model.ProductDetails;
import com.fendenor.onboarding.model.request.Product;

import org.json.JSONObject;

public class MarketingCatalogBusinessDelegateImpl implements MarketingCatalogBusinessDelegate {

	@Override
	public ProductDetails getProductDetails(Product product) throws OnBoardingException {
		try {
			MCMSBackendDelegate mcmsBackendDelegate = (MCMSBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(MCMSBackendDelegate.class);
			ProductDetails productDetails = mcmsBackendDelegate.getProductDetails(product);
			// A null result counts as not found. The exception thrown here is caught just below
			// and replaced by a new one with the same code.
			if (productDetails == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
			}
			return productDetails;

		} catch (Exception e) {
			// Every exception, including factory lookup failures and the null check above, ends as
			// ERR_73200, and the cause is neither attached nor logged.
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}

	@Override
	public JSONObject getSimulationDetails(Product product) throws OnBoardingException {
		try {
			MCMSBackendDelegate mcmsBackendDelegate = (MCMSBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(MCMSBackendDelegate.class);
			JSONObject simulationDetails = mcmsBackendDelegate.getLoanSimulationDetails(product);
			// Same rule as getProductDetails: a null simulation result and any exception both give
			// ERR_73200.
			if (simulationDetails == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
			}
			return simulationDetails;
		} catch (Exception e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}

}
