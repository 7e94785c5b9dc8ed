package midlet;

/**
 * Operations a view in this package offers: records, items, scroll, selection and callbacks.
 */
public interface SessionListener {
	void setListener(final ResponseHeader listener);

	NumberedName getModel();

	int[] getSelection();

	void refresh();

	void show();

	void hide();

	void clear();

	void setRecords(final RecordEntry[] records);

	void addRecord(final RecordEntry record);

	void setItems(final ContactRecord[] items);

	void setScroll(final int first, final int second);

	void setHandler(final ProfileData handler);
}
