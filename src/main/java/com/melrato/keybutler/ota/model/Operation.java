package com.melrato.keybutler.ota.model;

/**
 * Event.getOperation resolves the operation string with valueOf, so renaming a constant breaks
 * events that carry the old name. Every constant also needs a case in Event.getType, or that
 * method throws AssertionError. LOCAL_CLAIM_LOCK, LOCAL_NEW_FIRMWARE and LOCAL_LOW_BATTERY map to
 * EventType.LOCAL; all other constants map to OTA.
 */
public enum Operation 
{
	// Servant
	CLAIM_LOCK,                    	// Servant claims a lock
	UPDATE_LOCK,                   	// A change of lock happens (e.g, functionality value, name/DID change)
	ADD_CLIENT,                    	// Add a client in a lock
	FIRST_CREDENTIAL,              	// The initial and first credential of a client in a lock, when the client is accepted.
	
	// Client
	ADD_CLIENT_ACCEPTED,           	// Server notifies the client of adding client - accepted.
	ADD_CLIENT_REJECTED,           	// Server notifies the client of rejecting his adding request.
	UPDATE_CREDENTIAL,             	// Credential changes, only due to an update on the behavior of client.
	UPDATE_CREDENTIAL_RECEIVED,    	// The client got the new credential.
	DELETE_CLIENT,                 	// Delete client from lock
	DELETE_CLIENT_RECEIVED,        	// The client has been deleted.
	ADD_LOG,                       	// New Log on server
	UPDATE_ACCOUNT,                	// Server changes app user's username or email.
	
	// Admin
	CONFIRM_CLIENT,                	// A request of confirmation to admin.
	
	// Client 
	CONFIRM_CLIENT_RESULT,         	// Result of confirmation after clients got that.
	BECOME_GHOST,				   	// Client receives this event when a servant deletes the lock on the same phone with the client uses.
	
	// Servant
	CLIENT_BECOME_GHOST_ON_SERVER, 	// Client's receiving device deleted the lock then replies "becomeGhost" to servant.
	CLIENT_BECOME_GHOST_ON_APP,    	// Client's app deleted the lock then replies to servant.
	
	// All
	SYNC_CLIENTS,                  	// Compare the client list on a lock with local DB and take some actions.
	
	// Local - Never used on server
	LOCAL_CLAIM_LOCK,              	// The lock is just installed
	LOCAL_NEW_FIRMWARE,            	// Some lock has a new firmware
	LOCAL_LOW_BATTERY,             	// Some lock's battery is running out.
}
