/*
 * Callback that receives an observed value's previous and new contents.
 */
package app.observe;

public interface ValueListener
{
    void onValueChanged(Object oldValue, Object newValue);
}
