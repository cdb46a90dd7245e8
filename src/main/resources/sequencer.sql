CREATE TABLE Sequencer (
	name VARCHAR(255) PRIMARY KEY,
	seed INT,
	lastUpdate INT
)
