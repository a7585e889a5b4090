package nova.pref;

// How much of the console a user sees: NOVICE users get no Capture or Load buttons, and Exec
// captures and loads implicitly.
public enum UserLevel {
    NOVICE, EXPERT
}
