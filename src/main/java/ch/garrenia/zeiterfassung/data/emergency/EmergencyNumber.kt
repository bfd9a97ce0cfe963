package ch.garrenia.zeiterfassung.data.emergency

/** An entry of the emergency numbers list (nothing of it is read yet). */
class EmergencyNumber
