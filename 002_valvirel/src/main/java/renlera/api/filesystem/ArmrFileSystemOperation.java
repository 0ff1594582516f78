package renlera.api.filesystem;

public enum ArmrFileSystemOperation {
    READ, WRITE, TRAVERSAL
}
