/*
 * Turns a nested definition map into an XML tree: convert makes a "document" root, copies the
 * map's String values onto it as attributes, then adds one "field" child per map in its "fields"
 * list and recurses into any list a field holds. Values that are neither String nor List are
 * dropped.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.util.xml.XMLElement;

import java.util.List;
import java.util.Map;

public class DefConverter {
    public XMLElement convert(Map<String, Object> def){
        XMLElement root = new XMLElement("document", true);
        mapToAttribute(root, def);
        convertFields("fields", root, def);
        return root;
    }
    
    /**
     * Returns the key of the List-valued entry so the caller can recurse into it. With several
     * lists, the last one met in iteration order wins, and null means there is none.
     */
    private String mapToAttribute(XMLElement x, Map<String, Object> map){
        String complexFieldName = null;
        for (Map.Entry<String, Object> entry:map.entrySet()){
            if (entry.getValue() instanceof String)
                x.setAttribute(correctAttrName(entry.getKey()), entry.getValue());
            if (entry.getValue() instanceof List){
                complexFieldName = entry.getKey();
            }
        }
        return complexFieldName;
    }
    
    /**
     * "restrictChars" becomes "RESTRICT-CHARS"; any other key is just upper-cased, so "name"
     * becomes "NAME".
     */
    private String correctAttrName(String name){
        if ("restrictChars".equals(name))
            return "RESTRICT-CHARS";
        if ("formaterRule".equals(name))
            return "FORMATER-RULE";
        return name.toUpperCase();
    }
    
    private void convertFields(String fieldName, XMLElement parent, Map<String, Object> defMap){
        List<Map<String, Object>> fieldList = (List<Map<String, Object>>) defMap.get(fieldName);
        for (Map<String, Object> field:fieldList){
            XMLElement fieldElm = new XMLElement("field", true);
            String complexFieldName = mapToAttribute(fieldElm, field);
            parent.addChild(fieldElm);
            if (complexFieldName != null)
                convertFields(complexFieldName, fieldElm, field);
        }
    }
}
