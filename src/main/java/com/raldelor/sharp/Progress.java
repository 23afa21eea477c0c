package com.raldelor.sharp;

/** Reports how far a long step has come; a false answer cancels it. */
public interface Progress {
    boolean update(float fraction, String what);
}
