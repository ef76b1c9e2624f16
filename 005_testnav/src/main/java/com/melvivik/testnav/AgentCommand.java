/*
 * Holds one agent command: a command name, an optional type, a callback id and a parameter map.
 * The fields are set only in the constructors and are read back through getters. Equality and
 * hashing cover all four fields and compare nulls safely, so two commands built from equal values
 * match as map keys or set members.
 */
package com.melvivik.testnav;

import java.util.Map;

/**
 * Binding for an agent command.
 */
public final class AgentCommand {
  
  private String command;
  
  private String type;
  
  private Integer callbackId;
  
  /**
   * Raw map kept by reference as passed, so a caller that later changes it also changes this
   * command's params, its equals result and its hash code.
   */
  private Map params;
  
  public AgentCommand (String command, String type, Integer callbackId, Map params)
  {
    this.command = command;
    this.type = type;
    this.callbackId = callbackId;
    this.params = params;
  }
  
  /**
   * For commands without a type. The type stays null, and equals treats a null type as matching
   * only another null type.
   */
  public AgentCommand (String command, Integer callbackId, Map params)
  {
    this.command = command;
    this.type = null;
    this.callbackId = callbackId;
    this.params = params;
  }

  
  public final String getCommand() {
    return command;
  }

  
  public final String getType() {
    return type;
  }

  
  public final Map getParams() {
    return params;
  }

  
  public final Integer getCallbackId() {
    return callbackId;
  }

  
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null field adds 0 at its step; for example, with all four fields null the result is 31 to
    // the fourth power, 923521.
    result = prime * result + ((callbackId == null) ? 0 : callbackId.hashCode());
    result = prime * result + ((command == null) ? 0 : command.hashCode());
    result = prime * result + ((params == null) ? 0 : params.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  
  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AgentCommand other = (AgentCommand) obj;
    if (callbackId == null) {
      if (other.callbackId != null)
        return false;
    } else if (!callbackId.equals(other.callbackId))
      return false;
    if (command == null) {
      if (other.command != null)
        return false;
    } else if (!command.equals(other.command))
      return false;
    if (params == null) {
      if (other.params != null)
        return false;
    } else if (!params.equals(other.params))
      return false;
    if (type == null) {
      if (other.type != null)
        return false;
    } else if (!type.equals(other.type))
      return false;
    return true;
  }

  
  @Override
  public final String toString() {
    return "AgentCommand [command=" + command + ", type=" + type + ", callbackId=" + callbackId + ", params=" + params + "]";
  }
  
}
