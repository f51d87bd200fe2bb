/*
 * Supplies the lookup table that pairs each onboarding resource interface with the implementation
 * class registered for it, returned through the DBPAPIMapper contract. getAPIMappings rebuilds the
 * table on every call, so no map is shared between callers. It has the same shape as the business
 * delegate mapper in this document. Here, though, keys and values are Resource subtypes rather
 * than BusinessDelegate subtypes, so a class registered in the wrong mapper would not type-check.
 */
package com.fendenor.onboarding.mapper;

import com.dbp.core.api.DBPAPIMapper;
import com.dbp.core.api.Resource;
import com.fendenor.onboarding.resource.api.AddressInfoResource;
import com.fendenor.onboarding.resource.api.CoApplicantResource;
import com.fendenor.onboarding.resource.api.CompanyInfoResource;
import com.fendenor.onboarding.resource.api.EventResource;
import com.fendenor.onboarding.resource.api.FundingApplicationResource;
import com.fendenor.onboarding.resource.api.IDVResource;
import com.fendenor.onboarding.resource.api.IdentityInfoResource;
import com.fendenor.onboarding.resource.api.IdentityVerificationResource;
import com.fendenor.onboarding.resource.api.IncomeEmploymentInfoResource;
import com.fendenor.onboarding.resource.api.JMCallbackResource;
import com.fendenor.onboarding.resource.api.LeadResource;
import com.fendenor.onboarding.resource.api.MessagingResource;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;
import com.fendenor.onboarding.resource.api.PartyResource;
import com.fendenor.onboarding.resource.api.PersonalInfoResource;
import com.fendenor.onboarding.resource.api.ProductSelectionResource;
import com.fendenor.onboarding.resource.api.SelfieScoreResource;
import com.fendenor.onboarding.resource.api.UserActionsResource;
import com.fendenor.onboarding.resource.api.WorkflowResource;
import com.fendenor.onboarding.resource.impl.AddressInfoResourceImpl;
import com.fendenor.onboarding.resource.impl.CoApplicantResourceImpl;
import com.fendenor.onboarding.resource.impl.CompanyInfoResourceImpl;
import com.fendenor.onboarding.resource.impl.EventResourceImpl;
import com.fendenor.onboarding.resource.impl.FundingApplicationResourceImpl;
import com.fendenor.onboarding.resource.impl.IDVResourceImpl;
import com.fendenor.onboarding.resource.impl.IdentityInfoResourceImpl;
import com.fendenor.onboarding.resource.impl.IdentityVerificationResourceImpl;
import com.fendenor.onboarding.resource.impl.IncomeEmploymentInfoResourceImpl;
import com.fendenor.onboarding.resource.impl.JMCallbackResourceImpl;
import com.fendenor.onboarding.resource.impl.LeadResourceImpl;
import com.fendenor.onboarding.resource.impl.MessagingResourceImpl;
import com.fendenor.onboarding.resource.impl.OnBoardingApplicationResourceImpl;
import com.fendenor.onboarding.resource.impl.PartyResourceImpl;
import com.fendenor.onboarding.resource.impl.PersonalInfoResourceImpl;
import com.fendenor.onboarding.resource.impl.ProductSelectionResourceImpl;
import com.fendenor.onboarding.resource.impl.SelfieScoreResourceImpl;
import com.fendenor.onboarding.resource.impl.UserActionsResourceImpl;
import com.fendenor.onboarding.resource.impl.WorkflowResourceImpl;

import java.util.HashMap;
import java.util.Map;

public class BaseResourcesMapper implements DBPAPIMapper<Resource> {
	/**
	 * The annotation makes the compiler confirm that this signature matches the one declared by
	 * DBPAPIMapper<Resource>.
	 */
	@Override
	public Map<Class<? extends Resource>, Class<? extends Resource>> getAPIMappings() {
		// A fresh HashMap per call means a caller may add to or remove from the returned map
		// without affecting any other call's result.
		Map<Class<? extends Resource>, Class<? extends Resource>> apiMapper = new HashMap<Class<? extends Resource>, Class<? extends Resource>>();
		// Keys must be distinct: a repeated put with an interface already present silently
		// replaces its earlier implementation, because HashMap keeps only the last value for a
		// key.
		apiMapper.put(PartyResource.class, PartyResourceImpl.class);
		apiMapper.put(PersonalInfoResource.class, PersonalInfoResourceImpl.class);
		apiMapper.put(IdentityInfoResource.class, IdentityInfoResourceImpl.class);
		apiMapper.put(AddressInfoResource.class, AddressInfoResourceImpl.class);
		// The generic bounds only require both sides to be Resource subtypes, so pairing an
		// interface with the implementation of a different interface still compiles; each pair has
		// to be checked by hand.
		apiMapper.put(OnBoardingApplicationResource.class, OnBoardingApplicationResourceImpl.class);
		apiMapper.put(MessagingResource.class, MessagingResourceImpl.class);
		apiMapper.put(CoApplicantResource.class, CoApplicantResourceImpl.class);
		apiMapper.put(IDVResource.class, IDVResourceImpl.class);
		apiMapper.put(ProductSelectionResource.class, ProductSelectionResourceImpl.class);
		apiMapper.put(WorkflowResource.class, WorkflowResourceImpl.class);
		apiMapper.put(FundingApplicationResource.class, FundingApplicationResourceImpl.class);
		apiMapper.put(IdentityVerificationResource.class, IdentityVerificationResourceImpl.class);
		apiMapper.put(SelfieScoreResource.class, SelfieScoreResourceImpl.class);
		apiMapper.put(UserActionsResource.class, UserActionsResourceImpl.class);
		apiMapper.put(EventResource.class, EventResourceImpl.class);
		apiMapper.put(IncomeEmploymentInfoResource.class, IncomeEmploymentInfoResourceImpl.class);
		apiMapper.put(LeadResource.class, LeadResourceImpl.class);
		apiMapper.put(CompanyInfoResource.class, CompanyInfoResourceImpl.class); 
		// To add a resource, import its interface and implementation and add one more put before
		// the return. Its position among the other puts has no effect, since HashMap does not keep
		// insertion order.
		apiMapper.put(JMCallbackResource.class, JMCallbackResourceImpl.class);
		// This returns the nineteen resource pairs registered above.
		return apiMapper;
	}

}
