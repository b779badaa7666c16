// Stand-in for the store's in-app update info; not the real code.
package e.c.b.d.a.a;

public class a_2 {
    private final int availability;

    a_2(int availability) {
        this.availability = availability;
    }

    // The update availability: 1 means no update, 2 an update, 3 an update already in progress.
    public int m() {
        return availability;
    }

    // Whether an update of this type is allowed; without the store, none is.
    public boolean a(int updateType) {
        return false;
    }
}
