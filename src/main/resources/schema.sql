CREATE TABLE IF NOT EXISTS reportdefine (
    dataId BIGINT PRIMARY KEY,
    entId BIGINT,
    reportCode VARCHAR(100),
    querySQL VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS reportconds (
    dataId BIGINT PRIMARY KEY,
    entId BIGINT,
    reportId BIGINT,
    colIndex INT,
    colName VARCHAR(100),
    colText VARCHAR(200),
    colType INT,
    colFormat VARCHAR(100),
    colAlign VARCHAR(20),
    colDataset VARCHAR(100),
    colLabelField VARCHAR(100),
    colValueField VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS reportcolumns (
    dataId BIGINT PRIMARY KEY,
    entId BIGINT,
    reportId BIGINT,
    colIndex INT,
    colName VARCHAR(100),
    colText VARCHAR(200),
    colType INT,
    colFormat VARCHAR(100),
    colAlign VARCHAR(20),
    colDddw VARCHAR(100),
    colDataset VARCHAR(100),
    colKeyField VARCHAR(100),
    colValueField VARCHAR(100),
    lang VARCHAR(10),
    creator VARCHAR(50),
    createDate TIMESTAMP,
    modifier VARCHAR(50),
    updateDate TIMESTAMP
);
