package com.daltetra.dip.code;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.CodedIOException;

/**
 * The Python interpreters installed on this machine: a {@code python3.X} binary on the PATH.
 */
@Service
public class AvailablePythonInterpretersService {
    public List<StandardPythonInterpreter> getAvailablePythonInterpreters() {
        List<StandardPythonInterpreter> ret = new ArrayList<>();
        for (StandardPythonInterpreter i : StandardPythonInterpreter.values()) {
            if (CodeEnvUtilsBase.findOnPath(i.getBinaryName()) != null) ret.add(i);
        }
        return ret;
    }

    /** The newest installed interpreter; null when there is none. */
    public StandardPythonInterpreter getDefaultInterpreterOrNull() {
        List<StandardPythonInterpreter> available = getAvailablePythonInterpreters();
        return available.isEmpty() ? null : available.get(available.size() - 1);
    }

    public File getBinary(StandardPythonInterpreter interpreter) throws CodedIOException {
        File f = CodeEnvUtilsBase.findOnPath(interpreter.getBinaryName());
        if (f == null) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INTERPRETER_NOT_INSTALLED,
                    "Python interpreter " + interpreter + " is not installed on this machine: no " + interpreter.getBinaryName() + " on the PATH");
        }
        return f;
    }
}
