package com.bralaria.pos.model;

/**
 * Outcome of the AI assistant access check: whether the chat may be used and, when not, the
 * message the locked screen shows.
 */
public enum AiAccessResult {
    /**
     * Only GRANTED lets the chat open, and its message is empty because nothing is locked. Every
     * other value carries the locked-screen text.
     */
    GRANTED(true, ""),
    NOT_LICENSED(false, "AI Assistant requires an active BillKaro license."),
    NOT_CONFIGURED(false, "AI Assistant is not configured for this shop. Contact your vendor."),
    NO_SUBSCRIPTION(false, "No AI subscription found for this shop. Contact your vendor to subscribe."),
    INACTIVE(false, "Your AI subscription is inactive. Contact your vendor."),
    EXPIRED(false, "Your AI subscription has expired. Contact your vendor to renew."),
    QUOTA_EXCEEDED(false, "Monthly AI query limit reached. It resets at the start of next month.");

    private final boolean granted;
    private final String  message;

    AiAccessResult(boolean granted, String message) {
        this.granted = granted;
        this.message = message;
    }

    public boolean isGranted() { return granted; }
    public String getMessage() { return message; }
}
