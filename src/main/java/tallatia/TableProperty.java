/*
 * Holds one row of the stimuli preview table as three string properties. The table columns read
 * these through the getters named after each column.
 */
package tallatia;

import javafx.beans.property.SimpleStringProperty;

/**
 * Used to generate data for table view in stimuli preview
 */
public class TableProperty {
    private final SimpleStringProperty name;
    private final SimpleStringProperty num;
    private final SimpleStringProperty text;
    
    public TableProperty(String name, int num, String text) {
        this.name = new SimpleStringProperty(name);
        // A zero or negative number gives an empty cell, e.g. 0 gives "" and 3 gives "3".
        if (num > 0) {
            this.num = new SimpleStringProperty("" + num);
        } else {
            this.num = new SimpleStringProperty("");
        }
        this.text = new SimpleStringProperty(text);
    }
    
    public String getName() {
        return name.get();
    }
    
    public void setName(String prop) {
        name.set(prop);
    }
    
    public String getNum() {
        return num.get();
    }
    
    public void setNum(String prop) {
        num.set(prop);
    }
    
    public String getText() {
        return text.get();
    }
    
    public void setText(String prop) {
        text.set(prop);
    }
}
