/*
 * Builds a markup fragment for one field from two templates read once at class load. The short
 * make delegates with no extra lists; the long make chooses a template by moverType, fills its
 * tokens with quote-escaped label text and field data, and for the prefixed template adds
 * replacements chosen by field kind. It then fills the default value and three option lists
 * through ListMaker. Tokens, file names and label keys all pass through decodeString.
 */
package com.normenix.util;

import com.normenix.util.log.Log;

public class ItemMover {
    private static final String MOVER_TEMPLATE = "";
    private static final String PREFIXED_MOVER_TEMPLATE = "";
    private static final String NAME_TOKEN = "";
    private static final String ID_TOKEN = "";
    private static final String TYPE_TOKEN = "";
    private static final String DEFAULT_TOKEN = "";
    private static final String OPTIONS_TOKEN = "";
    private static final String PREFIX_TOKEN = "";
    private static final String LABEL_TOKEN = "";
    private static final String SIZE_TOKEN = "";
    private static final String STYLE_TOKEN = "";
    private static final String TILE_TOKEN = "";
    private static final String POSITION_TOKEN = "";
    private static final String CLOSING_TOKEN = "";

    /**
     * Shared by every call; both stay null if the static read throws, because that error is only
     * logged.
     */
    private static String mover;
    private static String moverWithNamePrefix;

    static {
        try {
            // A failed read is logged instead of rethrown, so the class still loads.
            mover = FileUtil.read(decodeString(""), null);
            moverWithNamePrefix = FileUtil.read(decodeString(""), null);
        } catch (Exception ex) {
            Log.error(ex);
        }
    } //end of class static

    /**
     * Passes texpos 0 and null fields, ids and tag closing, so neither text-position branch writes
     * a number and the prefix and enum list tokens are emptied.
     */
    public static String make(
        Label label,
        Field field,
        boolean addTileId,
        String verticalPositionInput,
        String tileId,
        boolean moverType,
        String tableTagIdClosing) {

        final int texpos = 0;
        final Field prefixField = null;
        final Field enumField = null;
        final String itemId = null;
        final String enumId = null;
        final String tag = null;

        return make(
            label, field, addTileId,
            verticalPositionInput, tileId,
            moverType, tableTagIdClosing,
            texpos, prefixField, enumField, itemId, enumId,
            tag
        );
    } //end-method

    public static String make(
        Label label,
        Field field,
        boolean addTileId,
        String verticalPositionInput,
        String tileId,
        boolean moverType,
        String tableTagIdClosing,
        int texpos,
        Field prefixField,
        Field enumField,
        String itemId,
        String enumId,
        String tagClosing) {

        // Null becomes empty so the length check below works and its placeholder is filled with
        // nothing.
        verticalPositionInput = verticalPositionInput!=null?
            verticalPositionInput : "";
        String fieldName = field.getName();
        String[] enums = field.getValue();

        // Label values are quote-escaped because they land inside quoted attribute text.
        String altObjMissing = HtmlParser.escapeQuotation(
            label.get(decodeString("")));
        String picture = HtmlParser.escapeQuotation(label.get(decodeString("")));
        String verticalPosition = HtmlParser.escapeQuotation(
            label.get(decodeString("")));
        String mouseOver = HtmlParser.escapeQuotation(label.get(decodeString("")));
        String mouseOut = HtmlParser.escapeQuotation(label.get(decodeString("")));

        String output = null;
        // True selects the prefixed template and fills three more label values; false uses the
        // plain template.
        if (moverType) {
            String to = HtmlParser.escapeQuotation(label.get(decodeString("")));
            String title = HtmlParser.escapeQuotation(label.get(decodeString("")));
            String nobunga = HtmlParser.escapeQuotation(
                label.get(decodeString("")));
            output = StringUtil.replace(moverWithNamePrefix,
                decodeString(""), verticalPosition);
            output = StringUtil.replace(output, decodeString(""), to);
            output = StringUtil.replace(output, decodeString(""), title);
            output = StringUtil.replace(output, decodeString(""), mouseOver);
            output = StringUtil.replace(output, decodeString(""), mouseOut);
            output = StringUtil.replace(output, decodeString(""), nobunga);
        } else {
            output = StringUtil.replace(mover, decodeString(""), verticalPosition);
            output = StringUtil.replace(output, decodeString(""), mouseOver);
            output = StringUtil.replace(output, decodeString(""), mouseOut);
        }

        // These tokens are filled in both templates.
        output = StringUtil.replace(output, decodeString(""), tableTagIdClosing);
        output = StringUtil.replace(output,  decodeString(""), fieldName);
        output = StringUtil.replace(output, decodeString(""), tileId);
        output = StringUtil.replace(output, decodeString(""), verticalPositionInput);

        String prefix = "";
        // The prefix is built only when no vertical position input is given; otherwise its token
        // is replaced with an empty string.
        if (verticalPositionInput.length() == 0) {
            String tileIdClosing = addTileId ? decodeString("") : "";
            prefix = new StringBuffer(altObjMissing).append(decodeString(""))
                .append(fieldName).append(decodeString(""))
                .append(tileIdClosing).append('>').toString();
        }
        output = StringUtil.replace(output, decodeString(""), prefix);
        // Always built: picture text, field name, an extra piece when
        // getEnableNoEmailToResponsible is true, then '>'.
        String tableIdClosingAlt = new StringBuffer(picture).append(decodeString(""))
            .append(fieldName).append(decodeString(""))
            .append(field.getEnableNoEmailToResponsible() ? decodeString("") : "")
            .append('>').toString();
        output = StringUtil.replace(output, decodeString(""), tableIdClosingAlt);
        if (moverType) {
            String suffixedName = new StringBuffer().append(fieldName)
                .append(decodeString("")).toString();
            // Wraps the type number in quotes, so type 3 becomes "3" with its quotes, and every
            // such quoted text in the output gets a suffix appended.
            String typeStr = Integer.toString(field.getType());
            typeStr = new StringBuffer().append('"').append(typeStr).append('"').toString();
            output = StringUtil.replace(output, typeStr,
                new StringBuffer().append(typeStr).append(decodeString("")
                ).toString());
            // Field kinds are checked in this order and only the first match applies; the object
            // and text branches clear enums so no option list is built from field values.
            if (field.isObjectField()) {
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), "");
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), "");
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                enums = null;
            } else if (field.isUserField()) {
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), "");
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), "");
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                // Only this replacement differs between responsible and other user fields.
                if (field.isResponsibleField()) {
                    output = StringUtil.replace(output, decodeString(""), decodeString(""));
                } else {
                    output = StringUtil.replace(output, decodeString(""), decodeString(""));
                }
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
            } else if (field.isTextField()) {
                // only a nonzero value up to 255 is written
                String toTexpos = texpos != 0 && texpos <= 255 ? Integer.toString(texpos) : "";
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), toTexpos);
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), "");
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                enums = null;
            } else if (field.isMultiSelectField()) {
                // Any positive value is written, so 300 gives "300"; zero or negative gives an
                // empty string.
                String toTexpos = texpos > 0 ? Integer.toString(texpos) : "";
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), "");
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), toTexpos);
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
            } else {
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), "");
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), "");
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
                output = StringUtil.replace(output, decodeString(""), decodeString(""));
            }
            // Done after the kind-specific replacements, for every kind.
            output = StringUtil.replace(output, decodeString(""), suffixedName);
        }

        String initialValue = field.getRawDefault();
        // field default is escaped
        output = StringUtil.replace(output, decodeString(""),
            HtmlParser.escapeQuotation(initialValue));
        // Covers a field with no values as well as the object and text branches that set enums to
        // null.
        if (enums == null || enums.length <= 0) {
            output = StringUtil.replace(output, decodeString(""), "");
        } else {
            String list = ListMaker.makeOptionList(enums);
            output = StringUtil.replace(output, decodeString(""), list);
        }

        // Null and empty prefix fields both empty the token; otherwise the list is built against
        // the field's object id.
        if (prefixField == null) {
            output = StringUtil.replace(output, decodeString(""), "");
        } else if (prefixField.isEmpty()) {
            output = StringUtil.replace(output, decodeString(""), "");
        } else {
            String list = ListMaker.makeOptionList(prefixField, field.getObjectId());
            output = StringUtil.replace(output, decodeString(""), list);
        }
        // When enumField is null or empty, two list tokens are emptied; otherwise one list uses
        // itemId and the other enumId. tagClosing is filled in all three cases.
        if (enumField == null) {
            output = StringUtil.replace(
                StringUtil.replace(output, decodeString(""), ""), decodeString(""),
                "");
            output = StringUtil.replace(output, decodeString(""), tagClosing);
        } else if (enumField.isEmpty()) {
            output = StringUtil.replace(
                StringUtil.replace(output, decodeString(""), ""), decodeString(""),
                "");
            output = StringUtil.replace(output, decodeString(""), tagClosing);
        } else {
            String list = ListMaker.makeOptionList(enumField, itemId);
            output = StringUtil.replace(output, decodeString(""), list);
            list = ListMaker.makeOptionList(enumField, enumId);
            output = StringUtil.replace(output, decodeString(""), list);
            output = StringUtil.replace(output, decodeString(""), tagClosing);
        }
        return output;
    } //end-method

    // XOR-decodes a string with a five-value key
    private static String decodeString(String s) {
        char c[] = s.toCharArray();
        int n = c.length;
        for (int i = 0; i < n; i++) {
            int k = 0;
            // Same scheme as in ImageMaker but with a different key; index 6 uses key 104 (6 % 5 =
            // 1), and the string length is kept.
            switch (i % 5) {
                case 0: k = 105; break;
                case 1: k = 104; break;
                case 2: k = 102; break;
                case 3: k = 124; break;
                default: k = 10; break;
            }
            c[i] ^= k;
        } //end-for
        return new String(c);
    }
} //end-class
