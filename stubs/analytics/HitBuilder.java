// Stand-in for the retired analytics service's screen-view hit builder: a hit is an empty map.
package analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilder {

    public Map<String, String> build() {
        return new HashMap<>();
    }
}
