-- Schema and seed data of the framework (H2)

CREATE TABLE application (provider_id SMALLINT NOT NULL, application_id SMALLINT NOT NULL, name VARCHAR(100) NOT NULL, PRIMARY KEY (provider_id, application_id));
CREATE TABLE media (media_id SMALLINT PRIMARY KEY, name VARCHAR(100) NOT NULL);
CREATE TABLE service_configuration (service_configuration_id INT PRIMARY KEY, provider_id SMALLINT NOT NULL, application_id SMALLINT NOT NULL, media_id SMALLINT NOT NULL, service_id VARCHAR(50) NOT NULL, public_service BOOLEAN DEFAULT FALSE NOT NULL);
CREATE TABLE service_name (service_configuration_id INT NOT NULL, language_id SMALLINT NOT NULL, name VARCHAR(100) NOT NULL);
CREATE TABLE config (service_configuration_id INT NOT NULL, config_id SMALLINT NOT NULL, language_id SMALLINT NOT NULL, name VARCHAR(100) NOT NULL);
CREATE TABLE stage (service_configuration_id INT NOT NULL, stage_id SMALLINT NOT NULL, business_object VARCHAR(200) NOT NULL, view VARCHAR(200), PRIMARY KEY (service_configuration_id, stage_id));
CREATE TABLE stage_rule (service_configuration_id INT NOT NULL, stage_id SMALLINT NOT NULL, description VARCHAR(50) NOT NULL);
CREATE TABLE stage_parameter (service_configuration_id INT NOT NULL, stage_id SMALLINT NOT NULL, name VARCHAR(50) NOT NULL, default_value VARCHAR(200));
CREATE TABLE stage_message (service_configuration_id INT NOT NULL, stage_id SMALLINT NOT NULL, language_id SMALLINT NOT NULL, message_id VARCHAR(50) NOT NULL, text VARCHAR(400) NOT NULL);
CREATE TABLE operation (service_configuration_operation_id BIGINT PRIMARY KEY, service_configuration_id INT NOT NULL, name VARCHAR(50) NOT NULL, description VARCHAR(200));
CREATE TABLE config_operation (service_configuration_operation_id BIGINT NOT NULL, service_configuration_id INT NOT NULL, config_id SMALLINT NOT NULL);
CREATE TABLE dif_group (group_id SMALLINT PRIMARY KEY, name VARCHAR(50) NOT NULL, description VARCHAR(200), parent_group_id SMALLINT);
CREATE TABLE dif_user (user_id BIGINT AUTO_INCREMENT PRIMARY KEY, login VARCHAR(50) NOT NULL UNIQUE, name VARCHAR(100), password VARCHAR(100) NOT NULL, email VARCHAR(100), group_id SMALLINT, internal BOOLEAN DEFAULT FALSE NOT NULL, suspended BOOLEAN DEFAULT FALSE NOT NULL);
CREATE TABLE user_group (user_id BIGINT NOT NULL, group_id SMALLINT NOT NULL, PRIMARY KEY (user_id, group_id));
CREATE TABLE user_detail (user_id BIGINT NOT NULL, detail_key VARCHAR(50) NOT NULL, detail_value VARCHAR(200), PRIMARY KEY (user_id, detail_key));
CREATE TABLE user_preference (user_id BIGINT NOT NULL, preference_key VARCHAR(50) NOT NULL, preference_value VARCHAR(200), PRIMARY KEY (user_id, preference_key));
CREATE TABLE user_credential (user_id BIGINT NOT NULL, service_configuration_operation_id BIGINT NOT NULL);
CREATE TABLE group_credential (group_id SMALLINT NOT NULL, service_configuration_operation_id BIGINT NOT NULL);
CREATE TABLE user_config_credential (user_id BIGINT NOT NULL, service_configuration_operation_id BIGINT NOT NULL, service_configuration_id INT NOT NULL, config_id SMALLINT NOT NULL);
CREATE TABLE group_config_credential (group_id SMALLINT NOT NULL, service_configuration_operation_id BIGINT NOT NULL, service_configuration_id INT NOT NULL, config_id SMALLINT NOT NULL);
CREATE TABLE dif_log (log_id BIGINT AUTO_INCREMENT PRIMARY KEY, login VARCHAR(50), application_id SMALLINT, service_id VARCHAR(50), stage_id SMALLINT, log_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP);

INSERT INTO application VALUES (1, 1, 'Administração');
INSERT INTO media VALUES (1, 'Web');
INSERT INTO service_configuration VALUES (1, 1, 1, 1, 'UTILIZADORES', FALSE);
INSERT INTO service_name VALUES (1, 1, 'Utilizadores'), (1, 2, 'Users');
INSERT INTO config VALUES (1, 1, 1, 'Utilizadores internos'), (1, 1, 2, 'Internal users');
INSERT INTO stage VALUES (1, 1, 'tasks.businessobjects.DIFBOEditarUtilizador', 'editarUtilizador.xsl'), (1, 2, 'tasks.difadmin.ChangeCredenciais', 'changeCredenciais.xsl');
INSERT INTO stage_rule VALUES (1, 1, 'Autenticate'), (1, 1, 'Authorize'), (1, 1, 'Log'), (1, 1, 'Messages'), (1, 1, 'Session'), (1, 1, 'PublishResults'),
	(1, 2, 'Autenticate'), (1, 2, 'Authorize'), (1, 2, 'Log'), (1, 2, 'Messages'), (1, 2, 'Session'), (1, 2, 'PublishResults');
INSERT INTO operation VALUES (1, 1, 'ACESSO', 'Acesso ao serviço'), (2, 1, 'EDITAR', 'Editar utilizadores');
INSERT INTO config_operation VALUES (1, 1, 1);
INSERT INTO dif_group VALUES (1, 'Utilizadores', 'Todos os utilizadores', NULL), (2, 'Administradores', 'Administradores do sistema', 1);
INSERT INTO dif_user (login, name, password, email, group_id) VALUES ('admin', 'Administrador', 'admin', 'admin@localhost', 2);
INSERT INTO user_group VALUES (1, 2);
INSERT INTO group_credential VALUES (2, 1), (2, 2);
INSERT INTO group_config_credential VALUES (2, 1, 1, 1);
INSERT INTO stage_message VALUES
	(1, 1, 1, 'SUCESSO', 'Utilizador gravado com sucesso.'),
	(1, 1, 1, 'OBRIGATORIO', 'O grupo base é obrigatório.'),
	(1, 1, 1, '24', 'Já existe um utilizador com esse nome de acesso.'),
	(1, 1, 1, 'PROBLEMA_ADICIONAR_ALTERAR', 'Problema ao adicionar ou alterar o utilizador.'),
	(1, 1, 2, 'SUCESSO', 'User saved.'),
	(1, 2, 1, '1', 'Utilizador'),
	(1, 2, 1, '3', 'Nome de acesso'),
	(1, 2, 1, 'GRP', 'Grupo'),
	(1, 2, 1, 'DESGRP', 'Descrição do grupo');
