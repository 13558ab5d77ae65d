package com.zalvania.xgate.data;

import java.util.ArrayList;

/**
 * Holds the remote servers so the whole list is stored as one JSON value.
 */
public class RemoteServerWrapper {
	/**
	 * Starts empty rather than null, so a new wrapper holds an empty list.
	 */
	private ArrayList<RemoteServer> remoteServers = new ArrayList<RemoteServer>();

	/** The wrapper's own list, so changes to it are what gets saved. */
	public ArrayList<RemoteServer> getRemoteServers() {
		return remoteServers;
	}
}
