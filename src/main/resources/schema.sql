CREATE TABLE IF NOT EXISTS extensions (
    kind VARCHAR(64) NOT NULL,
    name VARCHAR(255) NOT NULL,
    version BIGINT NOT NULL,
    data VARCHAR NOT NULL,
    PRIMARY KEY (kind, name)
);
