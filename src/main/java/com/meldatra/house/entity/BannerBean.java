package com.meldatra.house.entity;

import com.meldatra.house.entity.app.IntentEntity;

/**
 * 首页轮播图: the image and, inherited, where a tap leads.
 */
public class BannerBean extends IntentEntity {
    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
