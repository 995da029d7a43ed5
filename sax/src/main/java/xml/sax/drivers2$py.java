/*
 * Runnable module code for a package whose body only sets its docstring. The constructor builds
 * the one code object f$0 and stores the instance in the static self. getMain hands that code
 * object out, and call_function maps id 0 back to the body method. main wraps the module in a
 * bootstrap and runs it, rethrowing any failure unchecked.
 */
package xml.sax;

import org.python.compiler.APIVersion;
import org.python.compiler.Filename;
import org.python.compiler.MTime;
import org.python.core.CodeBootstrap;
import org.python.core.CodeLoader;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunctionTable;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyRunnableBootstrap;
import org.python.core.PyString;
import org.python.core.ThreadState;

@Filename("/Users/devuser/hg/jython/jython/dist/Lib/xml/sax/drivers2/__init__.py")
@MTime(1427213338000L)
@APIVersion(36)
public class drivers2$py extends PyFunctionTable implements PyRunnable {
    static drivers2$py self;
    static PyCode f$0;

    // Module body: sets the module docstring.
    public PyObject f$0(PyFrame frame, ThreadState ts) {
        // The docstring goes into the module globals before the traced line, so it exists however
        // far execution gets.
        frame.setglobal("__doc__", PyString.fromInterned("Directory for SAX version 2 drivers."));
        frame.setline(1);
        PyString.fromInterned("Directory for SAX version 2 drivers.");
        frame.f_lasti = -1;
        return Py.None;
    }

    public drivers2$py(String filename) {
        self=this;
        // Id 0 with self as the function table is what lets call_function's case 0 run f$0.
        f$0=Py.newCode(0, new String[]{}, filename, "<module>", 0, false, false, self, 0, null, null,0, 4096);
    }

    public PyCode getMain() {
        return f$0;
    }

    public static void main(String[] args) {
        try {
            Py.runMain(CodeLoader.createSimpleBootstrap(new drivers2$py(
                    "xml/sax/drivers2$py").getMain()), args);
        } catch (Throwable thrown) {
            // The declared RuntimeException return only lets this be written as a throw; rethrow$
            // actually throws the original throwable.
            throw rethrow$(thrown);
        }
    }

    public static CodeBootstrap getCodeBootstrap() {
        return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(drivers2$py.class);
    }

    public PyObject call_function(int id, PyFrame frame, ThreadState ts) {
        switch (id) {
        case 0: return f$0(frame,ts);
        // Only id 0 exists, so any other id yields null.
        default: return null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
