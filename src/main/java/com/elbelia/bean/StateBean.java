/*
 * Holds a state's id and name; toString returns the name, so list widgets that use toString show
 * it.
 */
package com.elbelia.bean;

public class StateBean {
    private String StateId;
    private String StateName;

    public String getStateId() {
        return StateId;
    }

    public void setStateId(String stateId) {
        this.StateId = stateId;
    }

    public String getStateName() {
        return StateName;
    }

    public void setStateName(String stateName) {
        this.StateName = stateName;
    }

    @Override
    public String toString() {
        return StateName;
    }
}
