package com.qiniu.pianpian.folder;

import com.qiniu.pianpian.AppTestCase;

/** A signed-in customer whose mobile is known, so that others' cards can be put into their folder. */
abstract class FolderTestCase extends AppTestCase {

    protected String mobile;
    protected String custId;

    protected void signInWithMobile() throws Exception {
        mobile = newMobile();
        custId = register(mobile);
        saveUser(custId);
    }

    /** Another customer's card, put into the signed-in customer's folder; returns its id. */
    protected int folderCard(String... fields) throws Exception {
        int id = createCard(register(newMobile()), fields);
        call("card/send/addRel", "cardId", String.valueOf(id), "mobile", mobile);
        Thread.sleep(5); // distinct modtimes
        return id;
    }
}
