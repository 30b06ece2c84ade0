/*
 * The base of queued requests. The constructor gives a random id, the operation and the creation
 * time, and subclasses extend execute. Only the non-transient fields survive storage, so after a
 * restore initTransientFields must set the context-bound helpers again before execute.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Bytes;

import java.util.Date;
import java.util.UUID;

/**
 * A network request that is kept in PendingRequests (as JSON) until it succeeds or is aborted.
 * Requests sort by createDate, so the oldest is sent first.
 */
public abstract class Request implements Comparable<Request> {
	public String id;
	public Operation operation;
	public Date createDate;
	/**
	 * How many times execute() has run; PendingRequestHandler stores it back after each try.
	 */
	public int executeCountWhilePending;

	/****************************************************
	 * Derived Fields (transient: not stored in the JSON)
	 ****************************************************/
	transient Context mContext;
	/**
	 * These stay null until initTransientFields runs.
	 */
	transient Infos mInfos;
	transient CoreDB mCoreDB;
	transient VisibleEventKeeper mVisibleEventKeeper;

	public Request(Operation operation) {
		// A random id keeps requests apart even when their creation times are equal.
		this.id = UUID.randomUUID().toString();
		this.operation = operation;
		this.createDate = new Date();
		this.executeCountWhilePending = 0;
	}

	/**
	 * Must run after construction and after inflation from JSON, before execute().
	 */
	void initTransientFields(Context context) {
		mContext = context;
		mInfos = Infos.singleton(context);
		mCoreDB = CoreDB.singleton(context);
		mVisibleEventKeeper = VisibleEventKeeper.singleton(context);
	}

	/**
	 * Subclasses call this first and then do the real work; here only the try is counted.
	 */
	public Result execute() {
		// Counts every call, whatever result the subclass later returns.
		executeCountWhilePending++;
		return Result.SUCCESS;
	}

	@Override
	public int compareTo(Request another) {
		// Earlier creation dates sort first; equal dates compare as 0.
		return createDate.compareTo(another.createDate);
	}

	/**
	 * The first client whose FID, as hex, equals FID (case ignored), or null.
	 */
	Client getClientByFID(Client[] clients, String FID) {
		for (Client client : clients) {
			// A null FID never matches, so the result is then always null.
			if (FID != null && FID.equalsIgnoreCase(Bytes.toHexString(client.FID()))) {
				return client;
			}
		}
		return null;
	}
}
