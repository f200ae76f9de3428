package com.dorritor.core.component;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.jdbc.core.PreparedStatementCreator;

/**
 * A pure pass-through: the statement, its errors and the connection all belong to target.
 */
public class PreparedStatementCreatorWrapper implements PreparedStatementCreator {

    // 声明一个 PreparedStatementCreator 类型的私有成员变量 target，用于存储被包装的目标对象。
    private PreparedStatementCreator target;

    // 构造方法，接收一个 PreparedStatementCreator 类型的参数，并将其赋值给 target。
    public PreparedStatementCreatorWrapper(PreparedStatementCreator target) {
        // A null target fails only at the first createPreparedStatement call.
        this.target = target;
    }

    // 实现 PreparedStatementCreator 接口中的抽象方法 createPreparedStatement。
    // 在该方法中，直接调用 target 对象的 createPreparedStatement 方法，并将连接对象 conn 作为参数传递进去。
    @Override
    public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {

        // 调用 target 对象的 createPreparedStatement 方法，并将连接对象 conn 作为参数传递进去。
        // 这里的 target 可以是任何实现了 PreparedStatementCreator 接口的类的实例。
        return target.createPreparedStatement(conn);
    }
}
