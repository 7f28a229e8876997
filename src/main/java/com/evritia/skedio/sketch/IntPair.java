/*
 * Holds two optional integers; intersectWith keeps each one only while every merged pair agrees,
 * so null ends up meaning unset or mixed.
 */
package com.evritia.skedio.sketch;

public class IntPair {
    Integer first;
    Integer second;


    public IntPair() {
    }

    public IntPair(IntPair other) {
        this.first = other.first;
        this.second = other.second;
    }

    public Integer getFirst() {
        return first;
    }

    public void intersectWith(IntPair pair) {

        // Example: (3, 5) merged with (3, 7) becomes (3, null). A null side stays null, and a null
        // in pair also clears the matching side, since equals(null) is false.
        if ( first != null ) {
            if ( !first.equals(pair.first)) {
                this.first = null;
            }
        }
        if ( second != null ) {
            if ( !second.equals(pair.second)) {
                this.second = null;
            }
        }
    }

    public void setFirst(Integer first) {
        this.first = first;
    }

    public Integer getSecond() {
        return second;
    }

    public void setSecond(Integer second) {
        this.second = second;
    }
}
