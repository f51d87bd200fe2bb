/*
 * Checks that the platform's abstract factory resolves each of eight backend-delegate interfaces
 * to the matching implementation class. Each lookup goes through the static
 * DBPAPIAbstractFactoryImpl.getBackendDelegate with the interface class, and assertInstanceOf
 * fails when the result is null or of another type.
 */
package com.fendenor.onboarding.mapper;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fendenor.dbxdb.backenddelegate.api.DBXDBBackenddelegate;
import com.fendenor.dbxdb.backenddelegate.impl.DBXDBBackenddelegateImpl;
import com.fendenor.idology.backenddelegate.api.IdologyBackendDelegate;
import com.fendenor.idology.backenddelegate.impl.IdologyBackendDelegateImpl;
import com.fendenor.jm.backenddelegate.api.JMBackendDelegate;
import com.fendenor.jm.backenddelegate.impl.JMBackendDelegateImpl;
import com.fendenor.onboarding.mcms.backenddelegate.api.MCMSBackendDelegate;
import com.fendenor.onboarding.mcms.backenddelegate.impl.MCMSBackendDelegateImpl;
import com.fendenor.onboarding.sfdc.backenddelegate.api.SFDCBackenddelegate;
import com.fendenor.onboarding.sfdc.backenddelegate.impl.SFDCBackenddelegateImpl;
import com.fendenor.pam.backenddelegate.api.PAMBackenddelegate;
import com.fendenor.pam.backenddelegate.impl.PAMBackenddelegateImpl;
import com.fendenor.plaid.backenddelegate.api.IdentityVerificationbackenddelegate;
import com.fendenor.plaid.backenddelegate.impl.IdentityVerificationbackenddelegateImpl;
import com.fendenor.storage.backenddelegate.api.StorageBackendDelegate;
import com.fendenor.storage.backenddelegate.impl.StorageBackendDelegateImpl;

import org.junit.jupiter.api.Test;

/**
 * Holds no state; its single test covers every delegate lookup at once.
 */
class BackendDelegateLookupTest {

	/**
	 * The checks run in order and stop at the first failure, so a broken mapping hides any
	 * mappings listed after it; the throws clause lets a failing factory lookup surface as a test
	 * error rather than a failure.
	 */
	@Test
	void eachBackendDelegateResolvesToItsImplementation() throws Exception {
		assertInstanceOf(StorageBackendDelegateImpl.class, DBPAPIAbstractFactoryImpl.getBackendDelegate(StorageBackendDelegate.class));
		assertInstanceOf(MCMSBackendDelegateImpl.class, DBPAPIAbstractFactoryImpl.getBackendDelegate(MCMSBackendDelegate.class));
		assertInstanceOf(DBXDBBackenddelegateImpl.class, DBPAPIAbstractFactoryImpl.getBackendDelegate(DBXDBBackenddelegate.class));
		assertInstanceOf(IdologyBackendDelegateImpl.class, DBPAPIAbstractFactoryImpl.getBackendDelegate(IdologyBackendDelegate.class));
		assertInstanceOf(SFDCBackenddelegateImpl.class, DBPAPIAbstractFactoryImpl.getBackendDelegate(SFDCBackenddelegate.class));
		assertInstanceOf(JMBackendDelegateImpl.class, DBPAPIAbstractFactoryImpl.getBackendDelegate(JMBackendDelegate.class));
		assertInstanceOf(PAMBackenddelegateImpl.class, DBPAPIAbstractFactoryImpl.getBackendDelegate(PAMBackenddelegate.class));
		assertInstanceOf(IdentityVerificationbackenddelegateImpl.class,
				DBPAPIAbstractFactoryImpl.getBackendDelegate(IdentityVerificationbackenddelegate.class));
	}
}
