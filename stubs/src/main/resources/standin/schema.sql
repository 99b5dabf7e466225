-- Schema of the tables that the project's given SQL reads (stand-in database, H2).
-- rows: npbm_project: id as fid, bidsection.id as fentryid
CREATE TABLE t_bid_projectsection (fid BIGINT, fentryid BIGINT);
-- rows: npbm_project: bidsection.id as fentryid, bidsection.projectentry.id as fdetailid, bidsection.projectentry.cqprogcon as fcqprogconid
CREATE TABLE t_bid_projectentry (fentryid BIGINT, fdetailid BIGINT, fcqprogconid BIGINT);
