-- 组织信息: JdbcJobExecutorUtil(地区/监管机构) 与 JdbcDbReaderComponent(区域编码/机构代码) 读取
CREATE TABLE IF NOT EXISTS tenant_organizations (
    id                  VARCHAR(64) NOT NULL PRIMARY KEY,
    region_id           VARCHAR(64),
    supervise_depart_id VARCHAR(64),
    institutional_code  VARCHAR(64)
);
