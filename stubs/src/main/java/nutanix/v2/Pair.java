// Stand-in for the Nutanix Prism v2 REST client runtime (nutanix.v2), which no package registry serves.
package nutanix.v2;

/**
 * One query parameter of a Prism request.
 */
public class Pair {
    private final String name;
    private final String value;

    public Pair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
