/*
 * Holder for whether the full version is bought; false until set.
 */
package lorvavel.entities;

/**
 * The row of the Purchase table.
 */
public class Purchase {
    private boolean purchase;

    public boolean isPurchase() {
        return purchase;
    }

    public void setPurchase(boolean purchase) {
        this.purchase = purchase;
    }
}
