/*
 * Selects whether AlarmBillingService checks owned purchases or starts the full-version purchase.
 */
package lorvavel.billingService;

/**
 * What an AlarmBillingService does once connected to the store.
 */
public enum ActionBillingType {
    checkInAppFull01,
    buyInAppFull01
}
