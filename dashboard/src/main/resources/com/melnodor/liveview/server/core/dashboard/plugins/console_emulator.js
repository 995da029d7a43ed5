/*
 * A console object for contribution migrators. Evaluated with pluginName in its bindings; each
 * message is prefixed with the plugin's name and written to the script engine's output (warn and
 * error to its error output), which go to the server log, one entry per message.
 */
(function(pluginName) {
    function format(level, args) {
        var parts = [];
        for (var i = 0; i < args.length; i++) {
            var arg = args[i];
            parts.push(arg !== null && typeof arg === 'object' ? JSON.stringify(arg) : String(arg));
        }
        return '[' + pluginName + '] ' + level + ': ' + parts.join(' ');
    }

    function out(level, args) {
        context.getWriter().write(format(level, args));
    }

    function err(level, args) {
        context.getErrorWriter().write(format(level, args));
    }

    return {
        log: function() {
            out('log', arguments);
        },
        debug: function() {
            out('debug', arguments);
        },
        info: function() {
            out('info', arguments);
        },
        warn: function() {
            err('warn', arguments);
        },
        error: function() {
            err('error', arguments);
        }
    };
})(pluginName);
