/*
 * Supplies a lookup table that pairs each onboarding business delegate interface with the
 * implementation class registered for it, handed back through the DBPAPIMapper contract.
 * getAPIMappings builds the table afresh on every call, and nothing is cached or shared between
 * calls. Adding a delegate means importing both its interface and its implementation and adding
 * one put call.
 */
package com.fendenor.onboarding.mapper;

import com.dbp.core.api.BusinessDelegate;
import com.dbp.core.api.DBPAPIMapper;
import com.fendenor.onboarding.businessdelegate.api.AccountsBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.DocumentBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.IDVVendorBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.IdentityVerificationBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.InfinityAssistBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.JMBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.MarketingCatalogBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.MessagingBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.PAMBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.PartyBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.PaymentBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.RulesEngineBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.SalesForceBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.impl.AccountsBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.DBXUserBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.DocumentBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.IDVVendorBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.IdentityVerificationBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.InfinityAssistBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.JMBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.MarketingCatalogBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.MessagingBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.PAMBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.PartyBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.PaymentBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.RulesEngineBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.SalesForceBusinessDelegateImpl;
import com.fendenor.onboarding.businessdelegate.impl.StorageBusinessDelegateImpl;

import java.util.HashMap;
import java.util.Map;

public class BaseBusinessDelegateMapper implements DBPAPIMapper<BusinessDelegate> {
	public Map<Class<? extends BusinessDelegate>, Class<? extends BusinessDelegate>> getAPIMappings() {
		// A new HashMap is made on each call, so a caller that changes the returned map does not
		// alter what later calls return.
		Map<Class<? extends BusinessDelegate>, Class<? extends BusinessDelegate>> apiMapper = new HashMap<Class<? extends BusinessDelegate>, Class<? extends BusinessDelegate>>();
		// The key and value types only require a BusinessDelegate subtype, so the compiler does
		// not check that an implementation really implements the interface it is paired with; each
		// pair has to be kept matched by hand.
		apiMapper.put(PartyBusinessDelegate.class, PartyBusinessDelegateImpl.class);
		// DBXUserBusinessDelegate is the interface that the email post-processor in this document
		// requests from DBPAPIAbstractFactoryImpl.getBusinessDelegate.
		apiMapper.put(DBXUserBusinessDelegate.class, DBXUserBusinessDelegateImpl.class);
		apiMapper.put(MessagingBusinessDelegate.class, MessagingBusinessDelegateImpl.class);
		apiMapper.put(IDVVendorBusinessDelegate.class, IDVVendorBusinessDelegateImpl.class);
		// Each interface appears as a key once. A second put with the same key would silently
		// replace the earlier implementation, because HashMap keeps only the last value for a key.
		apiMapper.put(RulesEngineBusinessDelegate.class, RulesEngineBusinessDelegateImpl.class);
		apiMapper.put(AccountsBusinessDelegate.class, AccountsBusinessDelegateImpl.class);
		apiMapper.put(JMBusinessDelegate.class, JMBusinessDelegateImpl.class);
		apiMapper.put(PaymentBusinessDelegate.class, PaymentBusinessDelegateImpl.class);
		apiMapper.put(IdentityVerificationBusinessDelegate.class, IdentityVerificationBusinessDelegateImpl.class);
		apiMapper.put(StorageBusinessDelegate.class, StorageBusinessDelegateImpl.class);
		apiMapper.put(PAMBusinessDelegate.class, PAMBusinessDelegateImpl.class);		
		apiMapper.put(SalesForceBusinessDelegate.class, SalesForceBusinessDelegateImpl.class);
		apiMapper.put(DocumentBusinessDelegate.class, DocumentBusinessDelegateImpl.class); 
		apiMapper.put(InfinityAssistBusinessDelegate.class, InfinityAssistBusinessDelegateImpl.class);
		apiMapper.put(MarketingCatalogBusinessDelegate.class, MarketingCatalogBusinessDelegateImpl.class);

		// Fifteen pairs are returned. HashMap iteration order does not follow the order of the put
		// calls, so nothing should depend on it.
		return apiMapper;
	}

}
