package unnamed;

/**
 * Supplies the entries of the map's extended menu and runs the one picked by its number.
 */
public interface MenuHandler {
	/**
	 * The entries of the extended menu.
	 */
	public String[] getMenuItems();

	/**
	 * n is the number of the picked entry.
	 */
	public boolean handleMenuCommand(int n);
}
