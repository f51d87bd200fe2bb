/*
 * Appends one fixed savings product entry to the ProductSelection section of a retail onboarding
 * application and writes the section back through the storage backend delegate. The section data
 * comes from the application's items, while its entity item ID comes from a separate getSection
 * call. NoOfProducts and Products are replaced so the count matches the new list. Success is
 * reported only when the update answers httpStatusCode 200. No try/catch is used, so any
 * exception, including ERR_73202 for a missing ApplicationId, is thrown from invoke.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.storage.backenddelegate.api.StorageBackendDelegate;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateDummyAccount implements JavaService2 {

    private static final Logger logger = LogManager.getLogger(CreateDummyAccount.class);

    @Override
    public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
            DataControllerResponse response) throws Exception {
        Result result = new Result();
        Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
        String applicationId = inputParams.get("ApplicationId");
        // Only null is rejected; an empty ApplicationId goes on to the storage calls.
        if (applicationId == null)
            throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
        StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
                .getBusinessDelegate(StorageBusinessDelegate.class);
        // The retail onboarding entity definition is always used, whatever the application type.
        String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
        JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode, applicationId);
        JSONObject productSelectionObject = CommonUtils.getEntityDataByName(entityItems, "ProductSelection");
        // get entity item id

        String entityItemId = storageBusinessDelegate
                .getSection(entityDefintionCode, applicationId, "ProductSelection").getString("ID");
        JSONArray products = productSelectionObject.getJSONArray("Products");
        String dummy = "{\"ProductGroupId\":\"PG2029411OAW\",\"ProductGroupDisplayName\":\"Savings Accounts\",\"ProductGroupRef\":\"SAVINGS.ACCOUNTS\","
                + "\"ProductCurrencyId\":\"USD\",\"ProductName\":\"Salary Saving Account\",\"ProductId\":\"PR20294MCALL\","
                + "\"ProductRef\":\"SAVINGS.SALARY.INFINITY\",\"BranchReference\":\"GB0010001\",\"AccountNumber\":\"\"}";
        JSONObject dummyProduct = new JSONObject(dummy);
        // The fixed entry has an empty AccountNumber and goes to the end of the existing list.
        products.put(dummyProduct);

        // replace product count and product list

        productSelectionObject.remove("NoOfProducts");
        productSelectionObject.remove("Products");

        // The count is taken after the append: two existing products give a list of three and
        // NoOfProducts 3.
        productSelectionObject.put("NoOfProducts", products.length());
        productSelectionObject.put("Products", products);
        // call backend delegate
        StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
                .getBackendDelegate(StorageBackendDelegate.class);
        JSONObject updateResponse = storageBackendDelegate.updateEntityItemById(entityItemId,
                productSelectionObject.toString());
        // getInt throws if the key is missing. A non-200 reply gets only an error message, with no
        // opstatus or status code params.
        if (updateResponse.getInt("httpStatusCode") == 200) {
            result.addOpstatusParam(0);
            result.addHttpStatusCodeParam(200);
            logger.debug("Dummy account creation is successful");
        } else {
            result.addErrMsgParam("Failed to create dummy account");
        }

        return result;

    }

}
