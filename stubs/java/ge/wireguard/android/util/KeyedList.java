// Stand-in for the WireGuard app's keyed list of tunnels; not the real code.
package ge.wireguard.android.util;

import java.util.ArrayList;

public class KeyedList<E> extends ArrayList<E> {
}
