/*
 * Callback that receives the label chosen in a SelectionList.
 */
package app.core;

public interface StringCallback {
    
    void onItemSelected(final String selected);
    
}
