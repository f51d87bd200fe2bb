/*
 * Gives the platform's DBPAPIMapper a table pairing each backend delegate interface with the class
 * that implements it. getAPIMappings builds a new HashMap on every call and fills it with eight
 * interface-to-implementation pairs, so no map is shared between callers of this class.
 */
package com.fendenor.onboarding.mapper;

import com.dbp.core.api.BackendDelegate;
import com.dbp.core.api.DBPAPIMapper;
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

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the implementation class for each backend delegate interface.
 */
public class BaseBackendDelegateMapper implements DBPAPIMapper<BackendDelegate> {

	/**
	 * Each key is a delegate interface and each value is the class registered for it; the generic
	 * types require both sides to extend BackendDelegate.
	 */
	public Map<Class<? extends BackendDelegate>, Class<? extends BackendDelegate>> getAPIMappings() {
		// A fresh map per call means changes a caller makes to the returned map do not leak into
		// later calls.
		Map<Class<? extends BackendDelegate>, Class<? extends BackendDelegate>> apiMapper = new HashMap<Class<? extends BackendDelegate>, Class<? extends BackendDelegate>>();
		// Insertion order is irrelevant in a HashMap. Putting the same interface twice would keep
		// only the later class, so each interface must appear once.
		apiMapper.put(StorageBackendDelegate.class, StorageBackendDelegateImpl.class);
		apiMapper.put(MCMSBackendDelegate.class, MCMSBackendDelegateImpl.class);
		apiMapper.put(DBXDBBackenddelegate.class, DBXDBBackenddelegateImpl.class);
		apiMapper.put(IdologyBackendDelegate.class, IdologyBackendDelegateImpl.class);
		apiMapper.put(SFDCBackenddelegate.class, SFDCBackenddelegateImpl.class);
		apiMapper.put(JMBackendDelegate.class, JMBackendDelegateImpl.class);
		apiMapper.put(PAMBackenddelegate.class, PAMBackenddelegateImpl.class);
		apiMapper.put(IdentityVerificationbackenddelegate.class, IdentityVerificationbackenddelegateImpl.class);
		return apiMapper;
	}

}
