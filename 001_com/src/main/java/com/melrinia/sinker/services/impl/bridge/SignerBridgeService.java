/*
 * Single POST endpoint under /signerBridge that opens a signer session through
 * SignerSessionManager and returns the string it produces.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceMessage;

@Path("/signerBridge")
public class SignerBridgeService implements IService {

	@POST
	@Path("/openSession")
	@ServiceMessage(message = "Открыть сессию")
	public String openSession() {
		// This class keeps no state of its own; every call is delegated.
		return SignerSessionManager.openSession();
	}
}
