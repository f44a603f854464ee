package biz.wellenex.quarterback.util;

import java.util.Observer;

/** Interface der Kontroller
 *
 * Kontroller horchen Änderungen bestimmter Objekte ab (durch Observer
 * getriggert) und führen bei Änderungen Aktionen durch.
 */

public interface Controller extends Observer {
    /**
     * Gives the controller the object whose changes it observes.
     */
    public void setControllable (Controllable co);
}
