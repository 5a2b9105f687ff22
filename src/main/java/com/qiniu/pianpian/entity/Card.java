/*
 * Holds one business card's contact details, image references and two server flags as a plain
 * bean. It is Serializable, so whole cards can pass through Java serialization. FinalDb maps it to
 * a table, and MyCard reuses every field for a table of its own. Identity rests on cardId alone:
 * the local row id and all other fields play no part when cards are compared or kept in hash-based
 * collections.
 */
package com.qiniu.pianpian.entity;

import java.io.Serializable;

/**
 * 名片. Plain fields of simple types, one database column each; two cards are equal when their
 * card ids are.
 */
public class Card implements Serializable {

    /**
     * Kept fixed, so serialized cards still load after fields are added; a field missing from the
     * stream then reads as its default value.
     */
    private static final long serialVersionUID = 1L;

    /** Local row id for FinalDb (primary key, auto-increment); not the server's card id. */
    private int id;
    /**
     * The only field equals and hashCode look at. Two cards whose cardId was never set both hold
     * 0, so they count as the same card.
     */
    private int cardId;
    private String custId;
    private String carduuid;
    private String thumb;
    private String name;
    private String namePy;
    private String mobile1;
    private String mobile2;
    private String duty;
    private String email;
    private String tel1;
    private String tel2;
    private String fax;
    private String cname;
    private String cnamePy;
    private String address;
    private String website;
    private String weixin;
    private String img1;
    private String img2;
    private long modtime;
    private int templateId;
    private String remark;
    /** The server's sign 1: changed since the folder's owner last opened it. */
    private boolean updated;
    /** The server's updateFlag: the asking customer owns the card. */
    private boolean editable;

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getCarduuid() {
        return carduuid;
    }

    public void setCarduuid(String carduuid) {
        this.carduuid = carduuid;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamePy(String namePy) {
        this.namePy = namePy;
    }

    public String getMobile1() {
        return mobile1;
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    public String getMobile2() {
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTel1() {
        return tel1;
    }

    public void setTel1(String tel1) {
        this.tel1 = tel1;
    }

    public String getTel2() {
        return tel2;
    }

    public void setTel2(String tel2) {
        this.tel2 = tel2;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public void setCnamePy(String cnamePy) {
        this.cnamePy = cnamePy;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    public String getImg1() {
        return img1;
    }

    public void setImg1(String img1) {
        this.img1 = img1;
    }

    public String getImg2() {
        return img2;
    }

    public void setImg2(String img2) {
        this.img2 = img2;
    }

    public void setModtime(long modtime) {
        this.modtime = modtime;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Reads the updated field; the accessor pair is named update while the field is named updated.
     */
    public boolean isUpdate() {
        return updated;
    }

    public void setUpdate(boolean update) {
        this.updated = update;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * instanceof accepts subclasses, so a MyCard and a Card with the same cardId are equal, and
     * equality holds in both directions. The local row id is ignored, so two database rows for one
     * server card compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Card && ((Card) o).cardId == cardId;
    }

    /**
     * Returns cardId unchanged, matching equals: cards that are equal always hash alike. For
     * example, cardId 42 hashes to 42.
     */
    @Override
    public int hashCode() {
        return cardId;
    }
}
