/*
 * Holds one AssessmentDetailEntity in vo, which stays null until setVo is called.
 */
package com.meldatra.house.entity;

public class AssessmentDetailEntityWrapper {
    private AssessmentDetailEntity vo;

    public AssessmentDetailEntity getVo() {
        return vo;
    }

    public void setVo(AssessmentDetailEntity vo) {
        this.vo = vo;
    }
}
