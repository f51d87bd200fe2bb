/*
 * Declares two steps that both yield an IDVDTO. executeIDV starts from personal, address and
 * identity DTOs plus identity, applicant, birth-date, application-id and authToken strings.
 * verifyIDVResponses takes an IDVDTO back with identity details and the application id.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.dto.AddressInfoDTO;
import com.fendenor.onboarding.dto.IDVDTO;
import com.fendenor.onboarding.dto.IdentityInfoDTO;
import com.fendenor.onboarding.dto.PersonalInfoDTO;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

public interface IDVVendorBusinessDelegate extends BusinessDelegate {
	IDVDTO executeIDV(PersonalInfoDTO personalInfo, AddressInfoDTO addressInfo, IdentityInfoDTO identityInfo,
			String identityType, String identityNumber, String applicantName, String dateOfBirth, String appId,
			String authToken) throws OnBoardingException;

	/**
	 * identityNumber comes before identityType here, the reverse of their order in executeIDV.
	 * Both are Strings, so swapping them still compiles.
	 */
	IDVDTO verifyIDVResponses(IDVDTO idv, String identityNumber, String identityType, String appId)
			throws OnBoardingException;
}
