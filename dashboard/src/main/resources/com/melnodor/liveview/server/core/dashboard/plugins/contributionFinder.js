/*
 * Finds the contributions declared in a plugin's JavaScript source.
 *
 * A contribution is declared by an object literal whose "type" property is one of the contribution
 * types and whose "subType" property names the contribution, both given as string literals:
 *
 *     {
 *         type: 'visualization',
 *         subType: 'my.plugin.MyVisualization',
 *         name: 'My Visualization'
 *     }
 *
 * The types are visualization, action, header_decorator, page_decorator, card_decorator and route.
 * Other properties are allowed and ignored. Each declaration is reported, so a contribution must be
 * declared once in the plugin's sources.
 *
 * Evaluating this script gives the finder object; find(source) returns the contributions found in
 * the source text as a JSON array of {type, subType} objects.
 */
(function() {
    var ScriptUtils = Java.type('org.openjdk.nashorn.api.scripting.ScriptUtils');
    var TYPES = ['visualization', 'action', 'header_decorator', 'page_decorator', 'card_decorator', 'route'];

    function propertyName(key) {
        if (key.type === 'Identifier') {
            return key.name;
        }
        if (key.type === 'Literal') {
            return typeof key.value === 'string' ? stringValue(key.value) : String(key.value);
        }
        return null;
    }

    // The parser writes a string literal's value with a leading '$' (a regular expression
    // literal's value starts with '/').
    function stringValue(value) {
        return value.charAt(0) === '$' ? value.substring(1) : null;
    }

    function stringLiteral(node) {
        if (node && node.type === 'Literal' && typeof node.value === 'string') {
            return stringValue(node.value);
        }
        return null;
    }

    function visit(node, found) {
        if (node === null || typeof node !== 'object') {
            return;
        }
        if (Array.isArray(node)) {
            for (var i = 0; i < node.length; i++) {
                visit(node[i], found);
            }
            return;
        }
        if (node.type === 'ObjectExpression') {
            var type = null;
            var subType = null;
            for (var j = 0; j < node.properties.length; j++) {
                var property = node.properties[j];
                var name = propertyName(property.key);
                if (name === 'type') {
                    type = stringLiteral(property.value);
                } else if (name === 'subType') {
                    subType = stringLiteral(property.value);
                }
            }
            if (type !== null && subType !== null && TYPES.indexOf(type) !== -1) {
                found.push({ type: type, subType: subType });
            }
        }
        for (var key in node) {
            if (node.hasOwnProperty(key)) {
                visit(node[key], found);
            }
        }
    }

    return {
        find: function(source) {
            var program = JSON.parse(ScriptUtils.parse(source, 'source', false));
            var found = [];
            visit(program, found);
            return JSON.stringify(found);
        }
    };
})();
