/*
 * Implemented by the menus, which each re-set their soft-key overlay in updateSoftKeys.
 */
package midlet;

public interface KeyRefreshable {
	void updateSoftKeys();
}
