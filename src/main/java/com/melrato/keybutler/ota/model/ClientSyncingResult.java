/*
 * Groups string identifiers and Client records from a client sync by outcome.
 */
package com.melrato.keybutler.ota.model;

public class ClientSyncingResult 
{
	public String[] not_registered, ghost_clients;
	public Client[] server_activate, active_clients, server_auto_add;
	@Deprecated
	public Client[] server_inactivate;
}
