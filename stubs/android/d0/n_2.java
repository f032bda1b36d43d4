// Stand-in for the support library's big-text notification style (shrunk name), which is not to be had here.
package d0;

public class n_2 {
    /** The big text. */
    public CharSequence f;

    public n_2(boolean unused) {
    }
}
