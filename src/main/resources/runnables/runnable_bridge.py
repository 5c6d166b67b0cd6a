# Runs one macro of a plugin: reads {"codeFile", "projectKey", "config", "pluginConfig"} as JSON on stdin,
# loads the class of codeFile that has a run method, builds it with (project_key, config, plugin_config)
# and calls run(progress_callback). Its stdout carries only JSON lines: {"progress": n} while it runs, then
# {"result": value} or {"error": {"clazz", "message", "stack"}}; what the macro prints goes to stderr.
import importlib.util
import inspect
import json
import sys
import traceback

out = sys.stdout
sys.stdout = sys.stderr


def send(obj):
    out.write(json.dumps(obj) + "\n")
    out.flush()


def main():
    args = json.load(sys.stdin)
    spec = importlib.util.spec_from_file_location("runnable", args["codeFile"])
    module = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(module)
    classes = [c for _, c in inspect.getmembers(module, inspect.isclass)
               if c.__module__ == module.__name__ and callable(getattr(c, "run", None))]
    if not classes:
        raise Exception("No class with a run method in " + args["codeFile"])
    runnable = classes[0](args["projectKey"], args["config"], args["pluginConfig"])
    send({"result": runnable.run(lambda progress: send({"progress": progress}))})


try:
    main()
except BaseException as e:
    send({"error": {"clazz": type(e).__name__, "message": str(e), "stack": traceback.format_exc()}})
    sys.exit(1)
