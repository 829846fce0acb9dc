/*
 * Holds one navigation menu entry: its display text, icon name, lookup key, numeric type and
 * display flags for hidden, checked, highlighted and badge count. Only the hidden and checked
 * flags have setters; highlighted stays false and badge count stays 0.
 */
package com.bravimex.apps.library;

public class NavItem {

    private String title;
    private String subtitle;
    private String iconName;
    private String key;
    private boolean isHidden = false;
    private boolean isChecked = false;
    private boolean isHighlighted = false;
    private int badgeCount = 0;
    private int type;

    /**
     * Takes the type directly and leaves subtitle null, for callers that already know the item's
     * type.
     */
    public NavItem(String title,int type,String iconName,String key){

        this.title = title;
        this.subtitle = null;
        this.iconName = iconName;
        this.key = key;
        this.type = type;

    }



    public NavItem(String title,String subtitle,String iconName,String key){

        this.title = title;
        this.subtitle = subtitle;
        this.iconName = iconName;
        this.key = key;

        // The type is derived from the subtitle by ItemTypes.typeOf, so items built with this
        // constructor always have a subtitle and a type that match each other.
        type = ItemTypes.typeOf(subtitle);


    }

    public void setChecked(boolean checked){

        this.isChecked = checked;

    }

    public boolean isHighlighted(){

        return isHighlighted;

    }

    public int getBadgeCount(){

        return badgeCount;

    }


    public void setHidden(boolean hidden){

        this.isHidden = hidden;

    }


    public boolean isChecked(){

        return this.isChecked;

    }



    public String getSubtitle(){

        return subtitle;

    }

    public String getKey(){

        return key;

    }

    public String getTitle(){



        return title;


    }


    public int getType(){

        return type;

    }

    public String getIconName(){

        return iconName;

    }






    public boolean isHidden(){

        return isHidden;

    }




}
