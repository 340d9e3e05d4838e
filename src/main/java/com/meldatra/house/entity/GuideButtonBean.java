package com.meldatra.house.entity;

import com.meldatra.house.entity.app.IntentEntity;

/**
 * 首页按钮: the icon and, inherited, the title and where a tap leads.
 */
public class GuideButtonBean extends IntentEntity {
    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
