/*
 * Declares generic storage operations that take the entity class with the data, plus comment
 * queries by talk id. BizchatApplication.initUserNameMap calls select with every filter argument
 * null to read UserInfo rows.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;

/**
 * The generic select methods return the type of the class passed in, so select(UserInfo.class,
 * ...) yields a List<UserInfo> without casts.
 */
public interface DateBaseHelper {

    <T> T selectById(Class<T> entityClass, String id);

    <T> List<T> selectAll(Class<T> entityClass);

    <T> T selectOne(Class<T> entityClass, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

    <T> List<T> select(Class<T> entityClass, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

    long insert(Class entityClass, Object entity);

    List<Long> insert(Class entityClass, List entityList);

    int update(Class entityClass, Object entity, String selection, String[] selectionArgs);

    int updateBy_Id(Class entityClass, Object entity, String _id);

    int updateById(Class entityClass, Object entity, String idValue);

    int delete(Class entityClass, String selection, String[] selectionArgs);

    int clearData(Class entityClass);

    /**
     * 获取最新的 Comment
     *
     * @param talkId talkの id
     **/
    CommentInfo selectLatestCommentInfoByTalkId(String talkId);

    void updateReadTsPlusOne(String talkId);

    List<CommentInfo> selectCommentListByTalkId(String talkId);

}
