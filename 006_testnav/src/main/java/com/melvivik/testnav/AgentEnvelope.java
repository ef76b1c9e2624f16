/*
 * Holds a command type and an agent id fixed at construction, plus a data map that can be set
 * later; equality and hashing compare all three fields.
 */
package com.melvivik.testnav;

import java.util.Map;

public final class AgentEnvelope {
    
	private PreloadBatch commandType;
	private String agentId;
	private Map data;

	public AgentEnvelope(PreloadBatch commandType, String agentId) {
		// Only Object's constructor runs here, so data starts as null until setData is called.
		super();
		this.commandType = commandType;
		this.agentId = agentId;
	}

	/**
	 * @return the agentId
	 */
	public final String getAgentId() {
		return agentId;
	}

	/**
	 * @return the commandType
	 */
	public final PreloadBatch getCommandType() {
		return commandType;
	}

    /**
	 * @return the data
	 */
	public final Map getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public final void setData(Map data) {
		this.data = data;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((commandType == null) ? 0 : commandType.hashCode());
		// Because setData can change data after construction, the hash changes too; an envelope
		// kept in a hash-based collection should not have its data reset while stored.
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + ((agentId == null) ? 0 : agentId.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AgentEnvelope other = (AgentEnvelope) obj;
		if (commandType == null) {
			if (other.commandType != null) {
				return false;
			}
		} else if (!commandType.equals(other.commandType)) {
			return false;
		}
		if (data == null) {
			if (other.data != null) {
				return false;
			}
		} else if (!data.equals(other.data)) {
			return false;
		}
		if (agentId == null) {
			if (other.agentId != null) {
				return false;
			}
		} else if (!agentId.equals(other.agentId)) {
			return false;
		}
		return true;
	}

}
