// Stand-in for the vendor's tuner middleware (com.soldalio.cipl): it simulates the Wi-Fi tuner and
// its broadcast from a text model (see Model). Result codes; callers compare with CI_SOK by
// reference, so every success returns that one constant.
package com.soldalio.cipl;

public enum CiplError {
    CI_SOK, CI_EFAIL, CI_EINVALIDARG, CI_ENOTREADY, CI_ENOTFOUND;

    public boolean failed() {
        return this != CI_SOK;
    }

    public boolean succeeded() {
        return this == CI_SOK;
    }

    public String errname() {
        return name();
    }
}
