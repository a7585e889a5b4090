package nova.script;

// The type of SimGen.extraMap, which nothing fills.
public class SimGen$Map2 {
}
