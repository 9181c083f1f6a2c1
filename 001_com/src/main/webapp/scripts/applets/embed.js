// Writes the applet tag for the parameters Embed.getEmbedStr collects: code, archive, codebase,
// name, width, height and mayscript go on the tag, every other parameter becomes a <param>.
var embedTagAttributes = { "code": 1, "archive": 1, "codebase": 1, "name": 1, "width": 1, "height": 1,
    "mayscript": 1, "align": 1 };
var embedSkipped = { "classid": 1, "type": 1, "object.codebase": 1, "plugin.url": 1, "java_codebase": 1 };

function embedEscape(value) {
    return String(value).replace(/&/g, "&amp;").replace(/"/g, "&quot;").replace(/</g, "&lt;");
}

function getAppletTags(params) {
    var tag = "<applet";
    for (var name in embedTagAttributes) {
        if (params[name] != null) {
            tag += " " + name + "=\"" + embedEscape(params[name]) + "\"";
        }
    }
    tag += ">\n";
    for (var key in params) {
        if (!embedTagAttributes[key] && !embedSkipped[key]) {
            tag += "<param name=\"" + embedEscape(key) + "\" value=\"" + embedEscape(params[key]) + "\">\n";
        }
    }
    if (params["plugin.message"] != null) {
        tag += embedEscape(params["plugin.message"]);
    }
    tag += "</applet>\n";
    document.write(tag);
}
