/*
 * Runs the compiled drivers2 module body under Jython in a fresh namespace and checks the
 * docstring it assigns.
 */
package xml.sax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;

class Drivers2Test {

    @Test
    void moduleBodySetsDocString() {
        // Jython's system state must be initialized before module code can run.
        PySystemState.initialize();
        PyCode code = new drivers2$py("xml/sax/drivers2$py").getMain();
        PyStringMap globals = new PyStringMap();
        // Globals and locals are the same map, so the module-level assignment of __doc__ lands in
        // it.
        Py.runCode(code, globals, globals);
        PyObject doc = globals.__finditem__("__doc__");
        assertEquals("Directory for SAX version 2 drivers.", doc.toString());
    }
}
