package ae.calvaza.gov.tdrajs.callback;

/**
 * Receives a pick, either as a section and row or as an option string with the caller's tag.
 */
public interface SelectionListener {
	public void onSelectionChanged(int section, int row);
    public void onOptionSelected(String result, int tag);

}
