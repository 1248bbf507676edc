// Stand-in for Kawa's gnu.lists.Consumer, where a call context sends its output. No registry
// serves the Kawa version that schemefile.java was compiled against.
package gnu.lists;

public interface Consumer {
}
