// Stand-in for a WireGuard app fragment class, used only for its name in a log tag; not the real
// code.
package ge.wireguard.android.fragment;

public class BaseFragment {
}
