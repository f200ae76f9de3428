// Stand-in for the UReport engine's TextInputComponent: a text input of the search form (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

public class TextInputComponent extends InputComponent {

    String inputHtml(RenderContext context) {
        return "<input type='text' id='" + context.buildComponentId(this) + "' name='" + getBindParameter() + "'>";
    }
}
